/*
 * Holds a set of Optimization flags in a lazily created EnumSet, with an int bitmask form for
 * storage where bit n stands for the constant with ordinal n. Set, clear and copyValues throw
 * whenever read_only is true. Equality and hashing go only by which flags are set.
 */
package uk.co.telvovik.SourcesPlayer;

import java.io.Serializable;
import java.util.EnumSet;

class Optimizations implements Serializable {

	/**
	 * E.g. BetterCircles (ordinal 0) plus Mips (ordinal 2) gives 1 | 4 = 5; reordering the enum
	 * would change what stored values mean.
	 */
	public int toPersistable() {
		int ret = 0;
		for (Optimization o : Optimization.values())
			  if (isSet(o))
				  ret |= Math.round(Math.pow(2, o.ordinal()));

			  return ret;
	}

	
	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if (other instanceof Optimizations)
			ret = getOps().equals(((Optimizations)other).getOps());
		return ret;
	}


	@Override
	public int hashCode() {
		return getOps().hashCode();
	}


	public boolean equalsSetting(Object other, Optimization which) {
		boolean ret = false;
		if (other instanceof Optimizations)
			ret = isSet(which) == ((Optimizations) other).isSet(which);
		return ret;
	}

	
	/**
	 * Inverse of toPersistable: 5 restores BetterCircles and Mips, and bits above the number of
	 * constants are ignored.
	 */
	public void fromPersistable(int val) {
		clear();
		int mask = 1; 
		Optimization[] l_ops = Optimization.values();
		for (int i = 0; i < l_ops.length; i++) {
			if ((val & mask) == mask)
				set(l_ops[i]);
			mask <<= 1;
		}
	}

	
	public void setState(Optimization op, boolean on) {
		if (on)
			set(op);
		else
			clear(op);
	}

	
	public void set(Optimization op) {
		if (read_only)
			throw new RuntimeException("can't do set on read-only Optimizations");
		
		// Called for its side effect of creating ops, which the next line uses directly and which
		// is null until the first getOps.
		getOps();
		ops.add(op);
	}


	public void clear(Optimization op) {
		if (read_only)
			throw new RuntimeException("can't do clear on read-only Optimizations");
		
		getOps();
		ops.remove(op);
	}


	public void clear() {
		if (read_only)
			throw new RuntimeException("can't do clear all on read-only Optimizations");
		
		getOps();
		ops.clear();
	}


	public boolean isSet(Optimization op) {
		getOps();
		return ops.contains(op);
	}


	@Override
	public String toString() {
		String ret = "" 
				+  (isSet(Optimization.BetterCircles)? Optimization.BetterCircles.toString() + " " : "")
				+  (isSet(Optimization.BetterSweeps)? Optimization.BetterSweeps.toString() + " " : "")
				+  (isSet(Optimization.Mips)? Optimization.Mips.toString() : "");

		return ret;
	}
	
	
	public void copyValues(Optimizations from) {
		if (read_only)
			throw new RuntimeException("can't do copyValues into read-only Optimizations");
		
		// Clearing first makes this an exact copy rather than a union; a null source leaves the
		// set empty.
		clear();
		if (from != null) {
			getOps();
			ops.addAll(from.getOps());
		}
	}

	
	private EnumSet<Optimization> ops;
	private boolean read_only;

	
	private EnumSet<Optimization> getOps() {
		if (ops == null)
			ops = EnumSet.noneOf(Optimization.class); 
		return ops;
	}

	
	}
