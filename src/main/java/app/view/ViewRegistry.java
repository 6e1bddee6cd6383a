/*
 * Static registry state for views, activity results and permissions, plus createView, which builds
 * a view for a type name. The "mygo.native" type asks Native for a view whose id is parsed from
 * args, with 0 when args is not a number. Any other type parses args as a JSON object into
 * options, then throws ClassCastException if the type is present in failedTypes and otherwise
 * returns null.
 */
package app.view;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.view.View;

import dev.mygo.Native;

import java.util.HashMap;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ViewRegistry {
   public static final HashMap<Integer, Function2<Integer, Intent, Unit>> activityResultCallbacks = new HashMap<>();
   public static int defaultFlags = 28672;
   public static final HashMap<Integer, Function1<Boolean, Unit>> permissionCallbacks = new HashMap<>();
   public static final HashMap factories = new HashMap();
   public static final HashMap failedTypes = new HashMap();

   public static View createView(String type, MutableContextWrapper context, String args) {
      if (type.equals("mygo.native")) {
         Native nativeBridge = Native.INSTANCE;
         // E.g. "42" gives id 42, while "abc" or "" gives 0.
         Long handle = StringsKt.toLongOrNull(args);
         long id;
         if (handle != null) {
            id = handle;
         } else {
            id = 0L;
         }

         return nativeBridge.view(id);
      } else {
         JSONObject parsed;
         // Empty args means no options; a value that is not a JSON object, or a parse error, also
         // ends as null and then becomes an empty JSONObject.
         if (args.length() == 0) {
            parsed = null;
         } else {
            Object result;
            try {
               Object value = (new JSONTokener(args)).nextValue();
               result = value;
               if (!(value instanceof JSONObject)) {
                  result = null;
               }
            } catch (Throwable e) {
               // Parse errors are captured instead of thrown, then handled like non-object input.
               result = ResultKt.createFailure(e);
            }

            if (result instanceof Result.Failure) {
               result = null;
            }

            parsed = (JSONObject)result;
         }

         JSONObject options;
         if (parsed != null) {
            options = parsed;
         } else {
            options = new JSONObject();
         }

         if (failedTypes.get(type) != null) {
            throw new ClassCastException();
         } else {
            return null;
         }
      }
   }
}
