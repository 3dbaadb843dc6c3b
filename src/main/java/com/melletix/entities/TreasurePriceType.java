package com.melletix.entities;

/**
 * Integer codes for prize kinds, where 0 means no prize. This class holds only constants.
 */
public class TreasurePriceType 
{
	public static final int TreasurePriceNone = 0;
	public static final int TreasurePricePizza = 1;
	public static final int TreasurePriceDonut = 2;
	public static final int TreasurePricePotatoe = 3;
	public static final int TreasurePriceHamburger = 4;
	public static final int TreasurePriceIceCream = 5;
	    
	public TreasurePriceType()
	{
	}
}
