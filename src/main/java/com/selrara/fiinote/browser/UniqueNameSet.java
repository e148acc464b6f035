/*
 * Finds which names are unique across groups, ignoring case. addGroup stores the first count names
 * in lower case, and sortGroups must then run once before contains can return true. Within each
 * group, sorted by the comparator, the first name not already a duplicate becomes unique and later
 * ones become duplicates. clear resets everything for reuse.
 */
package com.selrara.fiinote.browser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public final class UniqueNameSet
{
	private boolean sorted;
	private HashSet<String> unique= new HashSet<String>();
	private HashSet<String> duplicates= new HashSet<String>();
	private LinkedList<LinkedHashSet<String>> groups= new LinkedList<LinkedHashSet<String>>();
	
	/**
	 * If A and B share any name, every name found in only one of them becomes a duplicate: {a, b}
	 * with {b, c} marks a and c.
	 */
	private void mergeSets(HashSet<String> A, HashSet<String> B)
	{
		boolean b= false;
		for(String name: B) 
		{
			if(A.contains(name)) 
			{
				b= true;
				break;
			}
		}
		if(b) 
		{
			for(String name: B) 
			{
				if(!A.contains(name))
					duplicates.add(name);
			}
			for(String name: A) 
			{
				if(!B.contains(name))
					duplicates.add(name);
			}
		}
	}
	
	public void clear()
	{
		sorted= false;
		unique.clear();
		duplicates.clear();
		groups.clear();
	}
	
	public void sortGroups(Comparator<String> comparator)
	{
		if(!sorted) 
		{
			for(LinkedHashSet<String> group: groups) 
			{
				String[] names= group.toArray(new String[0]);
				Arrays.sort(names, comparator);
				boolean b= false;
				// Example: the group {b, a} in natural order makes a unique and b a duplicate.
				for(String name: names) 
				{
					if(duplicates.contains(name))
						continue;
					if(b)
						duplicates.add(name);
					else 
					{
						unique.add(name);
						b= true;
					}
				}
			}
			groups.clear();
			sorted= true;
		}
	}
	
	public void addGroup(String[] names, int count)
	{
		LinkedHashSet<String> group= new LinkedHashSet<String>();
		for(int i= 0; i < count; i++) 
		{
			group.add(names[i].toLowerCase());
		}
		
		for(HashSet<String> g: groups) 
			mergeSets(g, group);
		groups.add(group);
	}
	
	public boolean contains(String name)
	{
		// The query is lowercased to match the stored forms; before sortGroups runs, the result is
		// always false.
		return sorted ? unique.contains(name.toLowerCase()) : false;
	}
}
