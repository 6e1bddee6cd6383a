/*
 * For kind 2, represents an unbounded bit sequence as a linked chain of 64-bit words: bit i lives
 * in word i/64, reached by following next and subtracting 64 per hop. Set, clear, get and count
 * recurse down the chain, while insertBit and removeBit shift bits across word boundaries so every
 * later bit moves up or down one position. The buffer constructor decodes other kinds, where next
 * holds a string list or byte array instead of a following word; the chain methods cast next to
 * SparseBitSet and so expect an instance from the no-argument constructor.
 */
package app.view;

// Kind 2 is a chained 64-bit bit set; the other kinds only hold a decoded record.
public final class SparseBitSet {
   public final int kind;
   public long bits;
   public Object next;

   public SparseBitSet(ProtoBuffer buffer, int kind) {
      this.kind = kind;
      switch (kind) {
         case 1:
            this.bits = 0L;
            this.next = kotlin.collections.CollectionsKt.emptyList();
            this.bits = buffer.readSignedLong();
            this.next = buffer.readStringList();
            // A trailing string list is read and dropped to keep the buffer in step.
            buffer.readStringList();
            return;
         default:
            this.bits = 0L;
            this.next = new byte[0];
            this.bits = buffer.readSignedLong();
            this.next = buffer.readBytes();
            return;
      }
   }

   public SparseBitSet() {
      // next stays null until a bit beyond 63 is touched.
      this.kind = 2;
      this.bits = 0L;
   }

   public final void clearAll() {
      this.bits = 0L;
      SparseBitSet next = (SparseBitSet)this.next;
      if (next != null) {
         next.clearAll();
      }
   }

   public final void clearBit(int index) {
      // Indexes past this word go to the next one; with no next word the bit is already clear, so
      // nothing is allocated.
      if (index >= 64) {
         SparseBitSet next = (SparseBitSet)this.next;
         if (next != null) {
            next.clearBit(index - 64);
         }
      } else {
         this.bits &= ~(1L << index);
      }
   }

   public final int countBitsBelow(int index) {
      SparseBitSet next = (SparseBitSet)this.next;
      if (next == null) {
         if (index >= 64) {
            // With no following word, an index at or beyond 64 counts every set bit in this word.
            index = Long.bitCount(this.bits);
         } else {
            // The mask keeps bits 0 to index-1. E.g. bits 0b1011 and index 2 give mask 0b11 and a
            // count of 2.
            index = Long.bitCount(this.bits & (1L << index) - 1L);
         }

         return index;
      } else if (index < 64) {
         return Long.bitCount(this.bits & (1L << index) - 1L);
      } else {
         index = next.countBitsBelow(index - 64);
         return Long.bitCount(this.bits) + index;
      }
   }

   public final void ensureNext() {
      if (this.next == null) {
         this.next = new SparseBitSet();
      }
   }

   public final boolean getBit(int index) {
      boolean set = false;
      if (index >= 64) {
         // Reading a high bit allocates the missing words, so getBit can lengthen the chain.
         this.ensureNext();
         return ((SparseBitSet)this.next).getBit(index - 64);
      } else {
         if ((this.bits & 1L << index) != 0L) {
            set = true;
         }

         return set;
      }
   }

   public final void insertBit(int index, boolean value) {
      if (index >= 64) {
         this.ensureNext();
         ((SparseBitSet)this.next).insertBit(index - 64, value);
      } else {
         long current = this.bits;
         boolean carry;
         // The top bit is pushed out by the shift and must become bit 0 of the next word.
         if ((Long.MIN_VALUE & current) != 0L) {
            carry = true;
         } else {
            carry = false;
         }

         long lowMask = (1L << index) - 1L;
         // Bits below index stay put and bits at or above it move up one, freeing position index.
         // E.g. bits 0b101 and index 1: low part 0b1, high part 0b100 shifted to 0b1000, result
         // 0b1001, then bit 1 is set or cleared.
         this.bits = (current & ~lowMask) << 1 | current & lowMask;
         if (value) {
            this.setBit(index);
         } else {
            this.clearBit(index);
         }

         // The carry ripples down the chain; an existing next word must shift too even when no bit
         // carries out.
         if (carry || this.next != null) {
            this.ensureNext();
            ((SparseBitSet)this.next).insertBit(0, carry);
         }

      }
   }

   public final boolean removeBit(int index) {
      if (index >= 64) {
         this.ensureNext();
         return ((SparseBitSet)this.next).removeBit(index - 64);
      } else {
         long mask = 1L << index;
         long current = this.bits;
         boolean wasSet;
         if ((mask & current) != 0L) {
            wasSet = true;
         } else {
            wasSet = false;
         }

         long cleared = current & ~mask;
         this.bits = cleared;
         long lowMask = mask - 1L;
         // Bits above index move down one. Bit index was just cleared, so the rotation brings a
         // zero into bit 63, which the next word's bit 0 may then fill. E.g. bits 0b1101 and index
         // 2: cleared 0b1001, low 0b01, high 0b1000 rotated to 0b100, result 0b101.
         this.bits = cleared & lowMask | Long.rotateRight(~lowMask & cleared, 1);
         SparseBitSet next = (SparseBitSet)this.next;
         if (next != null) {
            // Pulls the first bit of the next word into the top of this one, then shifts the next
            // word down by one.
            if (next.getBit(0)) {
               this.setBit(63);
            }

            ((SparseBitSet)this.next).removeBit(0);
         }

         return wasSet;
      }
   }

   public final void setBit(int index) {
      if (index >= 64) {
         this.ensureNext();
         ((SparseBitSet)this.next).setBit(index - 64);
      } else {
         this.bits |= 1L << index;
      }
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 2:
            // Words print from the far end of the chain first, joined by "xx", so the highest word
            // is leftmost; toBinaryString drops each word's leading zeros.
            return this.next == null ? Long.toBinaryString(this.bits) : ((SparseBitSet)this.next).toString() + "xx" + Long.toBinaryString(this.bits);
         default:
            return super.toString();
      }
   }
}
