// Stand-in for the tracker graph module's view states (the protection-log graph module is not in the tree).
package com.telteno.clp.protlog;

public enum GraphViewState
{
	Default,
	NodeSelectAnimation,
	NodeSelected,
	NodeUnselectAnimation
}
