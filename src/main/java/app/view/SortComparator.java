/*
 * Comparator whose ordering is chosen by sortKind: fonts by distance from the normal weight,
 * solver variables by id, views by descending Z or by ascending top, and by default RecyclerView
 * prefetch tasks whose fields are read through reflection. Each case casts both arguments to the
 * type that kind expects, so comparing other objects throws ClassCastException.
 */
package app.view;

import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;
import android.view.View;

import androidx.constraintlayout.solver.SolverVariable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Comparator;

public final class SortComparator implements Comparator {
   public final int sortKind;

   public SortComparator(int sortKind) {
      this.sortKind = sortKind;
   }

   @Override
   public final int compare(Object first, Object second) {
      int value;
      int otherValue;
      switch(this.sortKind) {
      case 0:
         // Fonts closest to the normal weight come first.
         value = Math.abs(((Font)first).getStyle().getWeight() - FontStyle.FONT_WEIGHT_NORMAL);
         otherValue = Math.abs(((Font)second).getStyle().getWeight() - FontStyle.FONT_WEIGHT_NORMAL);
         // E.g. weights 400 and 700 give distances 0 and 300, so the regular font sorts first; 300
         // and 500 both give 100 and tie.
         return value != otherValue ? Integer.compare(value, otherValue) : 0;
      case 1:
         // Ascending by id (the solver's goal-variable order).
         return ((SolverVariable)first).id - ((SolverVariable)second).id;
      case 2:
         float firstValue = ViewCompat.getZ((View)first);
         float secondValue = ViewCompat.getZ((View)second);
         // Descending by Z (elevation plus translation).
         if (firstValue > secondValue) {
            return -1;
         } else {
            return firstValue < secondValue ? 1 : 0;
         }
      case 3:
         // Ascending by top edge, so views nearer the top come first.
         return ((View)first).getTop() - ((View)second).getTop();
      default:
         // RecyclerView's GapWorker.Task: a package-private class with public fields.
         Object task = first;
         Object otherTask = second;
         RecyclerView view = (RecyclerView) taskField(task, "view");
         // Entries with a null view go last, then immediate ones come first. Among equal
         // entries, the larger viewVelocity comes first, then the smaller distanceToItem.
         if ((view == null) != (taskField(otherTask, "view") == null)) {
            if (view == null) {
               return 1;
            }

            return -1;
         } else if ((boolean) taskField(task, "immediate") == (boolean) taskField(otherTask, "immediate")) {
            // The operands are reversed so that a larger viewVelocity sorts first.
            value = (int) taskField(otherTask, "viewVelocity") - (int) taskField(task, "viewVelocity");
            if (value != 0) {
               return value;
            }

            value = (int) taskField(task, "distanceToItem") - (int) taskField(otherTask, "distanceToItem");
            if (value != 0) {
               return value;
            }

            return 0;
         } else {
            // Exactly one of the two tasks is immediate here, and that one sorts first.
            if ((boolean) taskField(task, "immediate")) {
               return -1;
            }

            return 1;
         }
      }
   }

   /**
    * Reads a public field by name; a missing field or a failed access becomes
    * IllegalStateException, so a task class without these fields fails at compare time.
    */
   private static Object taskField(Object task, String name) {
      try {
         Field field = task.getClass().getField(name);
         field.setAccessible(true);
         return field.get(task);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }
}
