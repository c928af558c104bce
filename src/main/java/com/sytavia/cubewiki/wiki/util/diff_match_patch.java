package com.sytavia.cubewiki.wiki.util;

import com.sksamuel.diffpatch.DiffMatchPatch;

/**
 * Diff, match and patch of plain texts, as the served library does it.
 */
public class diff_match_patch extends DiffMatchPatch {
}
