// Stand-in for the tracker graph module's node kinds (the protection-log graph module is not in the tree).
package com.telteno.clp.protlog;

public enum CLPNodeType
{
	NodeSite,
	NodeTracker,
	NodeUnsafe
}
