/*
 * Keeps one shared instance holding the navigation root and a back stack of visited steps. addStep
 * pushes the current step onto history before replacing it, getLastStep pops the newest entry back
 * into place, and beginNavigation starts over with an empty history. Example: addStep(A) then
 * addStep(B) leaves history [A] with B current; getLastStep makes A current and canGoBack false.
 */
package com.cylanix.agibrowserdroid.navigation;

import android.util.Log;

import java.util.Stack;

public class AppNavigationTree {
	
	/**
	 * instance
	 * static instance of the singleton
	 */
	private static AppNavigationTree instance;
	
	/**
	 * getInstance
	 * get a single instance
	 * @return AppNavigationTree instance
	 */
	public static AppNavigationTree getInstance() {
		if (instance == null) {
			instance = new AppNavigationTree();
		}
		
		return instance;
	}
	
	/**
	 * Constructor.
	 * Singleton is private
	 */
	private AppNavigationTree() {}

	private Node 	mainNode;
	private Object 	currentStep;
	private Stack<Object> history = new Stack<Object>();
	
	public Node getMainNode() {
		return mainNode;
	}

	public void setMainNode(Node mainNode) {
		this.mainNode = mainNode;
	}
	
	public Object getCurrentStep() {
		
		return this.currentStep;
	}
	
	public Object getLastStep() {
		
		// Check canGoBack first, because on an empty history remove(-1) throws
		// ArrayIndexOutOfBoundsException; the step being left is dropped, not kept.
		this.currentStep = this.history.remove(this.history.size()-1);
		Log.d("CITYDEBUG", "step back "+ this.currentStep.getClass().getName());
		return this.currentStep;
	}
	
	public void beginNavigation(Object step) {
		this.history.clear();
		this.currentStep = step;
	}
	
	public void addStep(Object step) {
		// The very first step is not pushed, so a fresh navigation has nothing to go back to.
		if (this.currentStep == null) {
			this.currentStep = step;
			Log.d("CITYDEBUG", "set current step "+ step.getClass().getName());
		} else {
			this.history.add(this.currentStep);
			Log.d("CITYDEBUG", "set previous step "+ this.currentStep.getClass().getName());
			this.currentStep = step;
			Log.d("CITYDEBUG", "set current step "+ step.getClass().getName());
		}
	}
	
	public boolean canGoBack() {
		return this.history.size() > 0;
	}
	
	public Node findNodeById(int nodeId) {
		return this.mainNode.findNodeById(nodeId);
	}
}
