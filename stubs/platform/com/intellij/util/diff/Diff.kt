// Stand-in for the host platform: a shortest edit script between two arrays.
package com.intellij.util.diff

import com.intellij.util.containers.HashingStrategy

class FilesTooBigForDiffException : Exception("Too big for a diff")

object Diff {
  private const val MAX_TABLE_CELLS = 25_000_000L

  /** A run of differences: [deleted] items of `before` at [line0] give way to [inserted] of `after` at [line1]. */
  class Change(val line0: Int, val line1: Int, val deleted: Int, val inserted: Int, var link: Change?)

  /** The changes in order, along a longest common subsequence; null when the arrays are equal. */
  @Throws(FilesTooBigForDiffException::class)
  fun <T> buildChanges(before: Array<T>, after: Array<T>, strategy: HashingStrategy<in T> = Canonical): Change? {
    val n = before.size
    val m = after.size
    if ((n + 1L) * (m + 1L) > MAX_TABLE_CELLS) throw FilesTooBigForDiffException()
    fun same(i: Int, j: Int) = i < n && j < m && strategy.equals(before[i], after[j])
    // lcs[i][j]: length of a longest common subsequence of before[i..] and after[j..]
    val lcs = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
      lcs[i][j] = if (same(i, j)) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    var first: Change? = null
    var last: Change? = null
    var i = 0
    var j = 0
    while (i < n || j < m) {
      if (same(i, j)) {
        i++; j++
        continue
      }
      val start0 = i
      val start1 = j
      while ((i < n || j < m) && !same(i, j)) {
        if (j == m || i < n && lcs[i + 1][j] >= lcs[i][j + 1]) i++ else j++
      }
      val change = Change(start0, start1, i - start0, j - start1, null)
      if (last == null) first = change else last.link = change
      last = change
    }
    return first
  }

  private object Canonical : HashingStrategy<Any?> {
    override fun hashCode(o: Any?): Int = o.hashCode()
    override fun equals(o1: Any?, o2: Any?): Boolean = o1 == o2
  }
}
