/*
 * Receives navigation events as a bare position, or as a Node with its position.
 */
package com.cylanix.agibrowserdroid.navigation;

public interface NavigationCallbacks {
    public void onInnerNavigation(int position);
    public void onNavigationItemSelected(Node item, int position);
}
