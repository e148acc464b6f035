/*
 * Wraps a BigDecimal with a state code so that arithmetic can carry NaN and infinity, which
 * BigDecimal cannot hold. Binary operations give a finite result only when both sides are finite;
 * otherwise infinity wins over NaN. A multiply or divide that throws also becomes infinity.
 */
package com.selrara.fiinote.editor.core.calc;

import com.selrara.fiinote.storage.AppSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class SafeDecimal{

	private final BigDecimal value;
	/**
	 * 0 is finite with a value, 1 is NaN, and 2 is infinity; value is null whenever state is not
	 * 0.
	 */
	private final int state;
	public static final SafeDecimal ZERO = new SafeDecimal(0.0);

	/**
	 * Any non-finite side returns 1, so NaN or infinity compares greater than every value,
	 * including itself.
	 */
	public final int compareTo(SafeDecimal b){
		if(state!=0||b.state!=0){
			return 1;
		} else{
			return value.compareTo(b.value);
		}
	}

	public SafeDecimal(double d){
		super();
		if(Double.isNaN(d)){
			value = null;
			state = 1;
		} else if(Double.isInfinite(d)){
			value = null;
			state = 2;
		} else{
			state = 0;
			// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625.
			value = new BigDecimal(d);
		}
	}

	public final boolean isNaN(){
		return state==1;
	}

	public final SafeDecimal add(SafeDecimal b){
		if(state==0&&b.state==0){
			return new SafeDecimal(state, value.add(b.value));
		} else if(state==2||b.state==2){
			return new SafeDecimal(2, null);
		} else{
			return new SafeDecimal(1, null);
		}
	}

	private SafeDecimal(int state, BigDecimal value){
		super();
		this.value = value;
		this.state = state;
	}

	public final boolean isInfinite(){
		return state==2;
	}

	public final double doubleValue(){
		if(state==0){
			return value.doubleValue();
		} else if(state==1){
			return Double.NaN;
		} else{
			return Double.POSITIVE_INFINITY;
		}
	}

	public final float floatValue(){
		if(state==0){
			return value.floatValue();
		} else if(state==1){
			return Float.NaN;
		} else{
			return Float.POSITIVE_INFINITY;
		}
	}

	public final SafeDecimal subtract(SafeDecimal b){
		if(state==0&&b.state==0){
			return new SafeDecimal(state, value.subtract(b.value));
		} else if(state==2||b.state==2){
			return new SafeDecimal(2, null);
		} else{
			return new SafeDecimal(1, null);
		}
	}

	public final SafeDecimal multiply(SafeDecimal b){
		if(state==0&&b.state==0){
			try{
				return new SafeDecimal(state, value.multiply(b.value));
			} catch(RuntimeException ex){
				return new SafeDecimal(2, null);
			}
		} else if(state==2||b.state==2){
			return new SafeDecimal(2, null);
		} else{
			return new SafeDecimal(1, null);
		}
	}

	public SafeDecimal(Number d){
		super();
		if(d instanceof BigDecimal){
			value = (BigDecimal)d;
			state = 0;
		} else{
			double nv = d.doubleValue();
			if(Double.isNaN(nv)){
				value = null;
				state = 1;
			} else if(Double.isInfinite(nv)){
				value = null;
				state = 2;
			} else{
				state = 0;
				value = new BigDecimal(nv);
			}
		}
	}

	/**
	 * Non-finite states come back as a Double NaN or positive infinity; infinity carries no sign,
	 * so negate leaves it positive.
	 */
	public final Number toNumber(){
		if(state==0){
			return value;
		} else if(state==1){
			return new Double(Double.NaN);
		} else{
			return new Double(Double.POSITIVE_INFINITY);
		}
	}

	public final SafeDecimal divide(SafeDecimal b){
		if(state==0&&b.state==0){
			try{
				// The quotient gets maxDigits + 2 decimal places, rounded half up: with maxDigits
				// 10, 1 ÷ 3 gives 0.333333333333. A zero divisor throws and becomes infinity.
				return new SafeDecimal(state, value.divide(b.value, AppSettings.load(null).maxDigits+2, RoundingMode.HALF_UP));
			} catch(RuntimeException ex){
				return new SafeDecimal(2, null);
			}
		} else if(state==2||b.state==2){
			return new SafeDecimal(2, null);
		} else{
			return new SafeDecimal(1, null);
		}
	}

	public final SafeDecimal abs(){
		if(state==0){
			return new SafeDecimal(state, value.abs());
		} else{
			return new SafeDecimal(state, null);
		}
	}

	public final SafeDecimal negate(){
		if(state==0){
			return new SafeDecimal(state, value.negate());
		} else{
			return new SafeDecimal(state, null);
		}
	}

}
