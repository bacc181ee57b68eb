package com.cylanix.agibrowserdroid.GLHelpers;

/**
 * A shape that ArGLRenderer declares fields of; nothing creates one yet.
 */
public class Square {
}
