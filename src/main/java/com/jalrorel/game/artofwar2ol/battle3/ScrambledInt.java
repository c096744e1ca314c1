/*
 * getValue undoes setValue exactly, since bit reversal and XOR with the same mask each undo
 * themselves: setValue(1) stores 0x785af96f, and getValue returns 1.
 */
package com.jalrorel.game.artofwar2ol.battle3;

// Keeps the value bit-reversed and masked so it is not stored in plain form.
public final class ScrambledInt
{
   private int value;

   public ScrambledInt(int startValue)
   {
      this.setValue(startValue);
   }

   public final int getValue()
   {
      int masked = this.value ^ 0xf85af96f;
      int result = Integer.reverse(masked);
      return result;
   }

   public final int setValue(int newValue)
   {
      int reversed = Integer.reverse(newValue);
      this.value = 0xf85af96f ^ reversed;
      return newValue;
   }

   @Override
   protected final Object clone()
   {
      return new ScrambledInt(this.getValue());
   }

   /**
    * Compares stored forms, which match only when the plain values match; a null or another type
    * makes the cast throw and gives false.
    */
   @Override
   public final boolean equals(Object other)
   {
      boolean same = false;

      try
      {
         same = ((ScrambledInt)other).value == this.value;
      }
      catch (Throwable e)
      {
         ;
      }

      return same;
   }

   @Override
   public final int hashCode()
   {
      // Returns the bit-reversed plain value, so equal objects hash alike.
      return this.value ^ 0xf85af96f;
   }

   @Override
   public final String toString()
   {
      return "" + this.getValue();
   }
}
