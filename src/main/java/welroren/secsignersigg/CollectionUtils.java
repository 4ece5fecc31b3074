package welroren.secsignersigg;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Static functions for collections.
 */
public final class CollectionUtils 
{

  /**
   * Only contains() ignores case. indexOf, remove and equals still compare case-sensitively.
   * Non-String arguments never match.
   */
  public static List<String> caseInsensitiveList(List<String> list)
  {
    List<String> l = new ArrayList<String>()
    {
      private static final long serialVersionUID = -2027139787320366136L;

      @Override
      public boolean contains(Object otherObj)
      {
        if (null == otherObj || otherObj.getClass() != String.class)
          return false;

        String otherStr = (String) otherObj;
        for (String thisStr : this)
        {
          if (otherStr.equalsIgnoreCase(thisStr))
            return true;
        }
        return false;
      }
    };
    if (null != list)
      l.addAll(list);
    return l;
  }

  /**
   * Elements are stored lower-cased, so iterating yields lower-case strings. add() does not accept
   * null elements.
   */
  public static Set<String> caseInsensitiveSet(List<String> list)
  {
    Set<String> s = new HashSet<String>()
    {
      private static final long serialVersionUID = -2456106730476639572L;
      
      @Override
      public boolean add(String e)
      {
        return super.add(e.toLowerCase());
      }
      
      @Override
      public boolean remove(Object o)
      {
        // remove lower-cases the string form of its argument, so "ABC" removes "abc".
        return super.remove(String.valueOf(o).toLowerCase());
      }
      
      @Override
      public boolean contains(Object o)
      {
        if (null == o || o.getClass() != String.class)
          return false;

        String str = (String) o;
        return super.contains(str.toLowerCase());
      }
    };
    if (null != list)
    {
      for (String str : list)
        s.add(str);
    }
    return s;
  }

  public static String joinToString(Collection<?> elements, String delim)
  {
    if (CollectionUtils.isNullOrEmpty(elements))
      return "";

    // Every element must be non-null, because each is converted with toString.
    return elements.stream().map(Object::toString).collect(Collectors.joining(delim));
  }

  /**
   * The list must not be empty, since the array type is taken from the first element's runtime
   * class. Every other element must be assignable to that class.
   */
  public static <T> T [] toArrayOfElementType(List<T> list)
  {
    if (null == list)
      return null;
    else
    {
      @SuppressWarnings("unchecked")
      T [] typedArray = (T []) Array.newInstance(list.get(0).getClass(), 0);
      return list.toArray(typedArray);
    }
  }

  public static <T> List<T> asList(T [] array)
  {
    if (null == array)
      return Collections.emptyList();
    else
    {
      // The returned list is a mutable copy, so later writes to the array do not affect it.
      List<T> list = new ArrayList<>(array.length);
      Collections.addAll(list, array);
      return list;
    }
  }
  
  /**
   * Creates a list of consecutive integers starting with
   * inclusive param rangeStart up to exclusive param rangeEndNotInclVal,
   * e.g. {1, 2, 3, 4} for ({1, 5}).
   */
  public static List<Integer> rangeList(int rangeStart, int rangeEndNotInclVal)
  {
    // The bounds are swapped when given in reverse, so both (1, 5) and (5, 1) give {1, 2, 3, 4}.
    // Equal bounds give an empty list.
    int from = Math.min(rangeStart, rangeEndNotInclVal);
    int to = Math.max(rangeStart, rangeEndNotInclVal);
    List<Integer> l = new ArrayList<>(to - from);
    for (int i = from; i < to; i++)
      l.add(Integer.valueOf(i));
    return l;
  }

  public static List<Integer> singletonIntList(int theInt)
  {
    return Collections.singletonList(Integer.valueOf(theInt));
  }

  @SafeVarargs
  public static <T> List<T> newArrayList(T... element)
  {
    if (null == element)
      return new ArrayList<>();

    List<T> l = new ArrayList<>(element.length);
    Collections.addAll(l, element);
    return l;
  }

  @SafeVarargs
  public static <T> List<T> unmodifiableListOf(T... element)
  {
    // The list is a view over the varargs array, and it cannot be modified through the list.
    return Collections.unmodifiableList(Arrays.asList(element));
  }

  @SafeVarargs
  public static <T> Set<T> toHashSet(T... element)
  {
    if (null == element)
      return new HashSet<>();

    Set<T> s = new HashSet<>(element.length);
    Collections.addAll(s, element);
    return s;
  }

  @SafeVarargs
  public static <T> Set<T> unmodifiableSetOf(T... element)
  {
    return Collections.unmodifiableSet(toHashSet(element));
  }

  /**
   * Clears the collection, if it is not {@code null}.
   * @return always {@code null}
   */
  public static <C extends Collection<?>> C clearCollection(C collection)
  {
    if (null != collection)
      collection.clear();
    // Returning null lets a caller clear a field and reset it in one assignment.
    return null;
  }
  
  /**
   * First applies {@code forEachFn} to {@code collection},
   * then {@link #clearCollection(java.util.Collection)}.
   */
  public static <T, C extends Collection<T>> C forEachThenClear(C collection, Consumer<T> forEachFn)
  {
    if (null != collection && null != forEachFn)
      collection.forEach(forEachFn);

    // The collection is cleared even when forEachFn is null.
    return clearCollection(collection);
  }
  
  /**
   * Checks whether {@code list} is {@code null} or empty.
   * @return
   * {@code true} if {@code null} or {@code list.isEmpty()}
   */
  public static <T> boolean isNullOrEmpty(Collection<?> list)
  {
    return null == list || list.isEmpty();
  }

  public static <T> boolean isNotEmpty(Collection<?> list)
  {
    return !CollectionUtils.isNullOrEmpty(list);
  }

  public static <T, U> boolean isNullOrEmptyMap(Map<T, U> map)
  {
    return null == map || map.isEmpty();
  }

  public static <T, U> boolean isNotEmptyMap(Map<T, U> map)
  {
    return !CollectionUtils.isNullOrEmptyMap(map);
  }

  /**
   * Returns number of entries in {@code collection},
   * handles {@code null} in safe way
   * @return number entries or {@code 0}, if {@code collection} is {@code null}
   */
  public static <T> int sizeOf(Collection<T> collection)
  {
    return collection == null ? 0 : collection.size();
  }
  
  /**
   * Adds all entries (if any) from {@code sourceList} to {@code destList}
   */
  public static <T> void addAllTo(List<T> sourceList, List<T> destList)
  {
    if (null == sourceList || null == destList)
      return;

    destList.addAll(sourceList);
  }

  /**
   * Takes and adds all (if any) entries from {@code list1} and {@code list2}
   * and combines them to a new list, or returns an immutable empty list
   * if both are {@code null}.
   * @return {@code list1} plus {@code list2}, always a non-null list
   */
  public static <T> List<T> concatLists(List<T> list1, List<T> list2)
  {
    // Only when both lists are null is the result immutable. Otherwise it is a new mutable list.
    if (null == list1 && null == list2)
      return Collections.emptyList();

    List<T> combinedList = new ArrayList<>(sizeOf(list1) + sizeOf(list2));

    if (null != list1 && ! list1.isEmpty())
      list1.forEach(combinedList::add);
    if (null != list2 && ! list2.isEmpty())
      list2.forEach(combinedList::add);

    return combinedList;
  }

  /**
   * Takes and adds all (if any) entries from {@code set1} and {@code set2}
   * and combines them to a new set, or returns an immutable empty set
   * if both are {@code null}.
   * @return {@code set1} plus {@code set2}, always a non-null set
   */
  public static <T> Set<T> unionSets(Set<T> set1, Set<T> set2)
  {
    if (null == set1 && null == set2)
      return Collections.emptySet();

    Set<T> combinedSet = new HashSet<>(sizeOf(set1) + sizeOf(set2));

    if (null != set1 && ! set1.isEmpty())
      set1.forEach(combinedSet::add);
    if (null != set2 && ! set2.isEmpty())
      set2.forEach(combinedSet::add);

    return combinedSet;
  }  

  /**
   * Get first element from {@code collection}, if any
   */
  public static <T> T firstElement(Collection<T> collection)
  {
    if (null != collection && ! collection.isEmpty())
    {
      // For a collection that is not a List, the element returned depends on its iteration order.
      if (collection instanceof List<?>)
        return ((List<T>) collection).get(0);
      else
        return collection.iterator().next();
    }

    return null;
  }

  /**
   * Tests if param is null and returns {@code Collections.emptyList()}
   * @return {@code Collections.emptyList()} if param is {@code null}, otherwise param itself.
   */
  public static <T> List<T> nullToEmptyList(List<T> list)
  {
    return (list == null ? Collections.emptyList() : list);
  }

  /**
   * Splits the given items into partitions
   * @return list of sets where each set is not greater than {@code splitBy} items
   */
  public static <T> List<Set<T>> partition(Collection<T> items, int splitBy)
  {
    // A null collection or a non-positive size gives an empty list.
    if (items == null || splitBy <= 0)
      return Collections.emptyList();

    List<Set<T>> list = new ArrayList<>();
    Set<T> itemsPart = new HashSet<>();
    for (T item : items)
    {
      // Parts are sets, so a duplicate does not count toward splitBy. For example, [a, b, c, d, e]
      // with 2 gives {a, b}, {c, d}, {e}, while [a, a, b] with 2 gives {a, b}.
      itemsPart.add(item);
      if (itemsPart.size() == splitBy)
      {
        list.add(itemsPart);
        itemsPart = new HashSet<>();
      }
    }
    // The last part may hold fewer than splitBy items.
    if (! itemsPart.isEmpty())
      list.add(itemsPart);

    return list;
  }

}
