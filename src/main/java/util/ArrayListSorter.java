/*
 * Sorts an inclusive index range of a raw ArrayList in place by quicksort, with order set by an
 * IComparer; the static sort methods build a private instance holding list and comparer, then call
 * quickSort on it.
 */
package util;

import java.util.ArrayList;

public class ArrayListSorter
{
  private ArrayList  items;
  private IComparer  comparer;

  private ArrayListSorter(ArrayList arList, IComparer icomparer)
  {
    items    = arList;
    comparer = icomparer;
  }

  public static void sort(ArrayList arrList, IComparer icomparer)
  {
    if (arrList != null)
      sort(arrList, 0, arrList.size(), icomparer);
  }

  public static void sort(ArrayList arrList, int start, int count, IComparer icomparer)
  {
    if (count > 1)
    {
      ArrayListSorter arraylistsorter = new ArrayListSorter(arrList, icomparer);

      // A count of zero or one leaves the list untouched; start 2 with count 3 sorts indices 2 to
      // 4.
      arraylistsorter.quickSort(start, start + count - 1);
    }
  }

  private void quickSort(int lo, int hi)
  {
    do
    {
      int left  = lo;
      int right = hi;

      Object pivot   = items.get((left + right) >> 1);

      while (true)
      {
        while (comparer.compare(items.get(left), pivot) < 0) left++;
        while (comparer.compare(pivot, items.get(right)) < 0) right--;

        if (left > right) break;

        if (left < right)
        {
          Object temp   = items.get(left); 

          items.set(left, items.get(right)); 
          items.set(right, temp);
        }

        if (++left > --right) break;
      }

      // Recursing only into the smaller side and looping on the larger keeps stack depth bounded.
      if (right - lo <= hi - left)
      {
        if (lo < right) quickSort(lo, right);

        lo = left;
      }
      else
      {
        if (left < hi) quickSort(left, hi);

        hi = right;
      }
    }
    while (lo < hi);
  }
}
