/*
 * Splits text into lines on newline and runs the incava Diff over two line arrays, returning its
 * differences.
 */
package com.sytavia.cubewiki.wiki.util;

import java.util.List;

import org.incava.util.diff.Diff;
import org.incava.util.diff.Difference;

public class StringDiffUtil
{

	public static List<Difference> versionDiff(String[] a, String[] b)
	{
		Diff diff = new Diff(a, b);
		return diff.diff();
	}

	public static String[] getStringArray(String in)
	{
		return in.split("\n");
	}

}
