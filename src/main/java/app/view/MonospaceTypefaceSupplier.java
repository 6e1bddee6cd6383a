/*
 * Zero-argument function object whose kind chooses its result. Kind 0 reads AppState's network
 * flags, packs them into a ProtoBuffer and dispatches them on the current looper. Kind 1 hands
 * back the native releaser. The default kind looks for a typeface that FontCache.isMonospace
 * accepts. It tries Typeface.MONOSPACE first, then upright system fonts with "mono" in the file
 * name (API 29 and up), then three fixed font paths. If none passes, it falls back to
 * Typeface.MONOSPACE.
 */
package app.view;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;
import android.graphics.fonts.SystemFonts;
import android.os.Build;
import android.os.Looper;

import app.bridge.EventDispatcher;
import dev.mygo.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * kind picks the job: 0 sends the network state event, 1 returns Native.releaser, anything else finds a
 * monospace typeface.
 */
public final class MonospaceTypefaceSupplier implements kotlin.jvm.functions.Function0 {
   public final int kind;


   public MonospaceTypefaceSupplier(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            StateFlags state = AppState.getNetworkState();
            boolean available = state.available;
            boolean connected = state.connected;
            ProtoBuffer buffer = new ProtoBuffer();
            // The message is a leading varint 16, then available and then connected, each written
            // as one byte (1 or 0).
            buffer.writeVarint(16L);
            buffer.writeBoolean(available);
            buffer.writeBoolean(connected);
            EventDispatcher.dispatch(Looper.myLooper(), buffer.toByteArray());
            return kotlin.Unit.INSTANCE;
         }
         case 1:
            return Native.getReleaser();
         default: {
            Typeface typeface = Typeface.MONOSPACE;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typeface, "MONOSPACE");
            // The search runs only when the platform's own monospace face fails the check;
            // otherwise it is returned as is.
            if (!FontCache.isMonospace(typeface)) {
               int index = 0;
               found: {
                  // SystemFonts and Font.getFile need API 29 (Q), so older devices go straight to
                  // the fixed paths.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                     List fonts;
                     try {
                        Iterable availableFonts = SystemFonts.getAvailableFonts();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(availableFonts, "getAvailableFonts(...)");
                        ArrayList candidates = new ArrayList();
                        for (Object item : availableFonts) {
                           Font font = (Font)item;
                           File file = font.getFile();
                           if (file != null) {
                              String name = file.getName();
                              if (name != null) {
                                 String lowerName = name.toLowerCase(Locale.ROOT);
                                 kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                                 // upright fonts whose file name mentions "mono"
                                 if (kotlin.text.StringsKt.contains(lowerName, "mono", false) && font.getStyle().getSlant() == FontStyle.FONT_SLANT_UPRIGHT) {
                                    candidates.add(item);
                                 }
                              }
                           }
                        }
                        // Candidates are tried in the order given by SortComparator(0). Any
                        // exception while listing or sorting leaves an empty list, and the fixed
                        // paths are then tried.
                        fonts = kotlin.collections.CollectionsKt.sortedWith(candidates, new SortComparator(0));
                     } catch (Throwable error) {
                        fonts = kotlin.collections.CollectionsKt.emptyList();
                     }

                     // Fonts without a file are skipped, and a file that fails to load is ignored,
                     // so one bad font never ends the search.
                     for (Font font : (List<Font>)fonts) {
                        File file = font.getFile();
                        if (file == null) {
                           continue;
                        }
                        try {
                           typeface = Typeface.createFromFile(file);
                           kotlin.jvm.internal.Intrinsics.checkNotNull(typeface);
                           if (FontCache.isMonospace(typeface)) {
                              // Leaving the labelled block skips the fixed-path search and returns
                              // this face.
                              break found;
                           }
                        } catch (Throwable error) {
                        }
                     }
                  }

                  // These are tried in order only when no system font passed. Each must exist as a
                  // regular file and load as a face that passes the check.
                  String[] paths = new String[]{"/system/fonts/DroidSansMono.ttf", "/system/fonts/RobotoMono-Regular.ttf",
                          "/system/fonts/CutiveMono.ttf"};
                  while (true) {
                     // After all three paths fail, the result goes back to Typeface.MONOSPACE
                     // rather than the last face loaded.
                     if (index >= 3) {
                        return Typeface.MONOSPACE;
                     }
                     File file = new File(paths[index]);
                     if (file.isFile()) {
                        try {
                           typeface = Typeface.createFromFile(file);
                           kotlin.jvm.internal.Intrinsics.checkNotNull(typeface);
                           if (FontCache.isMonospace(typeface)) {
                              break;
                           }
                        } catch (Throwable error) {
                        }
                     }
                     index++;
                  }
               }
            }

            return typeface;
         }
      }
   }
}
