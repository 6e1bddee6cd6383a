package app.view;

import android.graphics.fonts.Font;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * sortKind picks one of five orderings. Elements must be the type that kind casts to.
 */
public final class SortComparator implements Comparator {
   public final int sortKind;

   public SortComparator(int sortKind) {
      this.sortKind = sortKind;
   }

   @Override
   public final int compare(Object first, Object second) {
      int kind = this.sortKind;
      int value;
      int otherValue;
      switch(kind) {
      case 0:
         // Fonts closest to the regular weight (400) come first.
         value = Math.abs(((Font)first).getStyle().getWeight() - 400);
         otherValue = Math.abs(((Font)second).getStyle().getWeight() - 400);
         return value != otherValue ? Integer.compare(value, otherValue) : 0;
      case 1:
         // Ascending by b.
         return ((n.f_2)first).b - ((n.f_2)second).b;
      case 2:
         Field field = i0.k0_2.a;
         float firstValue = i0.c0.f((View)first);
         float secondValue = i0.c0.f((View)second);
         // Descending by the value from i0.c0.f.
         if (firstValue > secondValue) {
            return -1;
         } else {
            return firstValue < secondValue ? 1 : 0;
         }
      case 3:
         // Ascending by top edge.
         return ((View)first).getTop() - ((View)second).getTop();
      default:
         w0.k_2 task = (w0.k_2)first;
         w0.k_2 otherTask = (w0.k_2)second;
         RecyclerView view = task.d;
         // Entries with a null d go last, then those with a true a come first. Among equal
         // entries, the larger b comes first, then the smaller c.
         if ((view == null) != (otherTask.d == null)) {
            if (view == null) {
               return 1;
            }

            return -1;
         } else if (task.a == otherTask.a) {
            value = otherTask.b - task.b;
            if (value != 0) {
               return value;
            }

            value = task.c - otherTask.c;
            if (value != 0) {
               return value;
            }

            return 0;
         } else {
            if (task.a) {
               return -1;
            }

            return 1;
         }
      }
   }
}
