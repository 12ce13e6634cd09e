// Stand-in for the tracker graph module's node details (the protection-log graph module is not in the tree):
// a node, its colour (RGBA) and the nodes it is linked with, each with its event count.
package com.telteno.clp.protlog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class CLPNodeDetails
{
	public final CLPNodeType type;
	public final String name;
	public final int color;
	public final List<Pair<String, Integer>> links = new ArrayList<>();

	public CLPNodeDetails(CLPNodeType type, String name, int color)
	{
		this.type = type;
		this.name = name;
		this.color = color;
	}
}
