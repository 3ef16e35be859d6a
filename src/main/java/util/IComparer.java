/*
 * ArrayListSorter treats a negative result as o1 ordering before o2.
 */
package util;

public interface IComparer
{
  int compare(Object o1, Object o2);
}
