/*
 * Manages the app's pages as stacks of views in the root layout, found through static maps keyed
 * by each page's nativeId and shared by all callers. showPage makes a one-entry stack or brings an
 * existing stack or its tab layout forward through attachView, which also reapplies insets and
 * posts a DeferredAction(2) so only the topmost stack shows. createPage wraps a page's view and
 * optional toolbar into the PageEntry that stacks hold. popPage and closePages locate a page's
 * index and pass it to popPagesFrom, which drops the tail, animates when asked and dispatches one
 * event per removed page. setMenu, updateNavigation and applyTabBarColor keep each page's toolbar
 * and tab bar in step.
 */
package app.view;

import ai.qiaomu.joka.mobile.R;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.os.BuildCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.DynamicColors;

import app.bridge.EventDispatcher;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import listener.MenuItemClickListener;
import listener.ToolbarClickListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PageRouter {
    /**
     * Looked up by a page's nativeId; popPagesFrom and closePages remove the ids of the pages they
     * drop.
     */
    public static final HashMap<Long, PageStackLayout> stacksById = new HashMap<>();
    public static final HashMap<Long, TabbedNavLayout> tabLayoutsById = new HashMap<>();
    /**
     * A count above 1 here makes updateNavigation give the toolbar a back action.
     */
    public static final HashMap<Long, TabRecord> pageCounts = new HashMap<>();
    public static final HashMap<Long, MenuSpec> menuSpecs = new HashMap<>();

    public static void refreshTabVisibility() {
        // Posted, so the pass runs on the root's thread after the current call returns.
        AppState.getRoot().post(new DeferredAction(2));
    }

    public static void updateNavigation(ToolbarWithMinHeight toolbar, OverlayBase page, int depth) {
        Long id = page.nativeId;
        TabRecord record = PageRouter.pageCounts.get(id);
        // More than one counted page gives action 1, else a nonzero depth gives action 2, else the
        // icon is cleared; e.g. count 1 with depth 2 gives ToolbarAction(2).
        if ((record != null ? record.count : 0) > 1) {
            PageRouter.setNavigation(toolbar, new ToolbarAction(1, page));
            return;
        }
        if (depth > 0) {
            PageRouter.setNavigation(toolbar, new ToolbarAction(2, page));
            return;
        }
        PageRouter.setNavigation(toolbar, null);
    }

    public static void setNavigation(MaterialToolbar toolbar, Function0 callback) {
        // A null callback removes both icon and listener, so no back button shows.
        if (callback == null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
            return;
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(new ToolbarClickListener(3, callback));
    }

    public static void attachView(ViewGroup view) {
        ViewGroup parentGroup;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            parentGroup = (ViewGroup) parent;
        } else {
            parentGroup = null;
        }
        // A view under another parent is detached first; one already in the root stays and is
        // moved to the top of its children rather than added twice.
        if (parentGroup != null && parentGroup != AppState.getRoot()) {
            parentGroup.removeView(view);
        }
        if (view.getParent() == null) {
            AppState.getRoot().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            view.bringToFront();
        }
        // Done on every attach, so new toolbars get the current insets and only the new top shows.
        PageRouter.applyInsets();
        PageRouter.refreshTabVisibility();
    }

    public static void closePages(OverlayBase page) {
        Long id = page.nativeId;
        PageStackLayout stack = PageRouter.stacksById.get(id);
        if (stack != null) {
            ArrayList<PageEntry> pages = stack.getPages();
            // Search by identity; index stays -1 when the page is not in the stack its id maps to.
            int index = -1;
            int position = 0;
            while (true) {
                if (position < pages.size()) {
                    if (pages.get(position).page == page) {
                        index = position;
                    } else {
                        ++position;
                        continue;
                    }
                }
                break;
            }
            // Closing the first page closes the whole stack, but only outside a tab layout; a
            // stack inside one is left as is. All its page ids are dropped from stacksById.
            if (index == 0) {
                if (stack.getTabs() == null) {
                    AppState.getRoot().removeView(stack);
                    Iterator<PageEntry> iterator = stack.getPages().iterator();
                    while (iterator.hasNext()) {
                        PageEntry entry = iterator.next();
                        PageRouter.stacksById.remove(entry.page.nativeId);
                    }
                    PageRouter.refreshTabVisibility();
                }
            } else if (index > 0) {
                // A later page is popped together with every page above it, without animation.
                PageRouter.popPagesFrom(stack, index, false);
            }
        }
    }

    public static void applyInsets() {
        Insets insets = AppState.currentInsets;
        Collection<PageStackLayout> stacks = PageRouter.stacksById.values();
        // Iterates a copy of the map's values.
        for (PageStackLayout stack : CollectionsKt.toList(stacks)) {
            Iterator<PageEntry> iterator = stack.getPages().iterator();
            while (iterator.hasNext()) {
                PageEntry entry = iterator.next();
                View toolbar = entry.toolbar;
                if (toolbar != null) {
                    // Toolbars take the left, top and right insets as padding; the bottom stays 0.
                    toolbar.setPadding(insets.left, insets.top, insets.right, 0);
                }
            }
        }
        for (OverlayBase window : AppState.windows.values()) {
            // Every open window is told to re-layout for the new insets.
            window.onResized();
        }
    }

    /** Wraps the context in the Material theme, adding the dynamic color overlay where the device supports it. */
    public static ContextWrapper wrapContext(Context context) {
        Integer baklavaIndex = 0;
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.Theme_Material3_DayNight_NoActionBar);
        int[] attrs = new int[]{R.attr.dynamicColorThemeOverlay};
        int sdk = Build.VERSION.SDK_INT;
        // Below S no overlay is looked up. From TIRAMISU up the overlay is always read; on S, and
        // on S_V2 release builds, it depends on DynamicColors.
        if (sdk >= Build.VERSION_CODES.S) {
            int apiLevel = BuildCompat.R_EXTENSION_INT;
            supported:
            {
                if (sdk < Build.VERSION_CODES.TIRAMISU) {
                    if (sdk >= Build.VERSION_CODES.S_V2) {
                        // A pre-release build from S_V2 up to TIRAMISU counts as new enough when
                        // its upper-cased codename is BAKLAVA or sorts at or after "TIRAMISU";
                        // e.g. "UPSIDEDOWNCAKE" passes by string order, while a codename starting
                        // with S falls to the DynamicColors check.
                        String codename = Build.VERSION.CODENAME;
                        if (!"REL".equals(codename)) {
                            Locale locale = Locale.ROOT;
                            String upperCodename = codename.toUpperCase(locale);
                            Integer codenameIndex;
                            if (upperCodename.equals("BAKLAVA")) {
                                codenameIndex = baklavaIndex;
                            } else {
                                codenameIndex = null;
                            }
                            String upperTarget = "Tiramisu".toUpperCase(locale);
                            Integer targetIndex = baklavaIndex;
                            if (!upperTarget.equals("BAKLAVA")) {
                                targetIndex = null;
                            }
                            if (codenameIndex != null && targetIndex != null) {
                                if (codenameIndex.intValue() >= targetIndex.intValue()) {
                                    break supported;
                                }
                            } else if (codenameIndex == null && targetIndex == null) {
                                String comparedCodename = codename.toUpperCase(locale);
                                String comparedTarget = "Tiramisu".toUpperCase(locale);
                                if (comparedCodename.compareTo(comparedTarget) >= 0) {
                                    break supported;
                                }
                            } else if (codenameIndex != null) {
                                break supported;
                            }
                        }
                    }
                    // Otherwise they get it only where Material's DynamicColors supports dynamic
                    // colour on the device.
                    if (!DynamicColors.isDynamicColorAvailable()) {
                        return themed;
                    }
                }
            }
            // The first attribute of attrs names the overlay style. It is read
            // before recycle, and a result of 0 means the theme defines none, so the themed
            // context is returned as is.
            TypedArray typedArray = themed.obtainStyledAttributes(attrs);
            int resourceId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            if (resourceId != 0) {
                return new ContextThemeWrapper(themed, resourceId);
            }
        }
        return themed;
    }

    public static PageEntry createPage(OverlayBase page, String title, boolean showBack) {
        // The page view is detached from any current parent first, as a view can have only one
        // parent.
        ViewParent parent = page.getTargetView().getParent();
        if (!(parent instanceof ViewGroup)) {
            parent = null;
        }
        if (parent != null) {
            ((ViewGroup) parent).removeView(page.getTargetView());
        }
        LinearLayout layout = new LinearLayout(page.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ToolbarWithMinHeight toolbar = null;
        // A null title means no toolbar; the entry's toolbar is then null and setMenu only stores
        // the menu.
        if (title != null) {
            toolbar = PageRouter.createToolbar(page, title);
            if (showBack) {
                PageRouter.setNavigation(toolbar, new ToolbarAction(0, page));
            }
            LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(toolbar, toolbarParams);
        }
        // Zero height with weight 1 makes the content fill whatever height the toolbar leaves.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        layout.addView(page.getTargetView(), contentParams);
        page.getTargetView().addOnLayoutChangeListener(new LayoutChangeNotifier(0, page));
        return new PageEntry(page, toolbar, layout);
    }

    public static void popPage(OverlayBase page, boolean animate) {
        Long id = page.nativeId;
        PageStackLayout stack = PageRouter.stacksById.get(id);
        if (stack != null) {
            ArrayList<PageEntry> pages = stack.getPages();
            int index = -1;
            int position = 0;
            while (true) {
                if (position < pages.size()) {
                    if (pages.get(position).page == page) {
                        index = position;
                    } else {
                        ++position;
                        continue;
                    }
                }
                break;
            }
            // Unlike closePages, the first page (index 0) is never popped here, and a page not
            // found (index -1) does nothing.
            if (index > 0) {
                PageRouter.popPagesFrom(stack, index, animate);
            }
        }
    }

    public static void setMenu(OverlayBase page, MenuSpec menu) {
        long id = page.nativeId;
        // Stored before the stack lookup, so the menu is kept even when the page has no stack yet.
        PageRouter.menuSpecs.put(id, menu);
        PageStackLayout stack = PageRouter.stacksById.get(id);
        if (stack != null) {
            ArrayList<PageEntry> pages = stack.getPages();
            if (pages != null) {
                PageEntry entry = null;
                for (PageEntry candidate : pages) {
                    if (candidate.page == page) {
                        entry = candidate;
                        break;
                    }
                }
                if (entry != null) {
                    Toolbar toolbar = entry.toolbar;
                    if (toolbar == null) {
                        return;
                    }
                    // Cleared, so a repeated call replaces the items instead of adding to them.
                    toolbar.getMenu().clear();
                    int index = 0;
                    // Each item's id and order are its position in menu.items; menu.icons must
                    // hold an entry at the same position.
                    for (Object item : menu.items) {
                        int nextIndex = index + 1;
                        // Guards the int counter against wrapping negative.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        MenuItem menuItem = toolbar.getMenu().add(0, index, index, ((String) item));
                        // Menu icons arrive as base64-encoded bitmaps; an empty string means no icon.
                        byte[] iconBytes = Base64.decode(((String) menu.icons.get(index)), Base64.DEFAULT);
                        if (iconBytes.length != 0) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                            // Bytes that do not decode to a bitmap leave the item without an icon.
                            if (bitmap != null) {
                                menuItem.setIcon(new BitmapDrawable(page.context.getResources(), bitmap));
                            }
                        }
                        // On the bar when space allows, otherwise in the overflow.
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        index = nextIndex;
                    }
                    // One listener holds the whole MenuSpec, replacing any earlier one.
                    toolbar.setOnMenuItemClickListener(new MenuItemClickListener(menu));
                }
            }
        }
    }

    public static void showPage(OverlayBase page) {
        long id = page.nativeId;
        PageStackLayout stack = PageRouter.stacksById.get(id);
        if (stack != null) {
            // Inside a tab layout the page's tab is selected and the whole tab layout is attached
            // instead of the stack.
            TabbedNavLayout tabs = stack.getTabs();
            if (tabs != null) {
                tabs.selectTab(tabs.getStacks().indexOf(stack));
                PageRouter.attachView(tabs);
                return;
            }
            PageRouter.attachView(stack);
            return;
        }
        // An unknown page gets a new stack holding only its own entry, with no toolbar or back
        // button.
        PageStackLayout newStack = new PageStackLayout(page.context);
        PageEntry entry = PageRouter.createPage(page, null, false);
        newStack.getPages().add(entry);
        newStack.addView(entry.container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PageRouter.stacksById.put(id, newStack);
        PageRouter.attachView(newStack);
    }

    /**
     * A window color of 0 means no color, and the tab bar keeps its current one. Only stacks inside a tab
     * layout have a bar.
     */
    public static void applyTabBarColor(OverlayBase page) {
        if (page.windowColor != 0) {
            Long id = page.nativeId;
            PageStackLayout stack = PageRouter.stacksById.get(id);
            if (stack != null) {
                TabbedNavLayout tabs = stack.getTabs();
                if (tabs != null) {
                    View bar = tabs.getBar();
                    if (bar != null) {
                        bar.setBackgroundColor(page.windowColor);
                    }
                }
            }
        }
    }

    public static ToolbarWithMinHeight createToolbar(OverlayBase page, String title) {
        // The toolbar is built on the Material-themed context from wrapContext, not the page's
        // own.
        ToolbarWithMinHeight toolbar = new ToolbarWithMinHeight(PageRouter.wrapContext(page.context), null);
        toolbar.setTitle(title);
        int color = page.windowColor;
        // A window color of 0 falls back to the theme's background color.
        if (color == 0) {
            color = AppState.resolveThemeColor(android.R.attr.colorBackground);
        }
        toolbar.setBackgroundColor(color);
        return toolbar;
    }

    public static void popPagesFrom(PageStackLayout stack, int index, boolean animate) {
        // The tail is copied first, since clearing the subList view would empty tail as well.
        List<PageEntry> tail = stack.getPages().subList(index, stack.getPages().size());
        List removed = CollectionsKt.toList(tail);
        stack.getPages().subList(index, stack.getPages().size()).clear();
        // The new top is shown, reset from any earlier slide offset, and its color applied to the
        // tab bar.
        PageEntry top = CollectionsKt.lastOrNull(stack.getPages());
        if (top != null) {
            top.container.setVisibility(View.VISIBLE);
        }
        if (top != null) {
            top.container.setTranslationX(0.0f);
        }
        if (top != null) {
            PageRouter.applyTabBarColor(top.page);
        }
        int position = 0;
        for (Object item : removed) {
            int nextPosition = position + 1;
            PageEntry entry = (PageEntry) item;
            View container = entry.container;
            long id = entry.page.nativeId;
            // Each removed page loses its stacksById entry, animated or not.
            PageRouter.stacksById.remove(id);
            boolean isLast = position == removed.size() - 1;
            // Only the last removed page slides out; the revealed page slides back in.
            if (animate && isLast && stack.getWidth() > 0) {
                if (top != null) {
                    // E.g. width 400 starts the revealed page at -100; both slides take 220 ms,
                    // and the removed view is handed to a PostedTask run when its slide ends.
                    top.container.setTranslationX(-(((float) stack.getWidth())) * 0.25f);
                }
                if (top != null) {
                    ViewPropertyAnimator animator = top.container.animate();
                    if (animator != null) {
                        ViewPropertyAnimator translated = animator.translationX(0.0f);
                        if (translated != null) {
                            ViewPropertyAnimator timed = translated.setDuration(220L);
                            if (timed != null) {
                                timed.start();
                            }
                        }
                    }
                }
                container.animate().translationX(((float) stack.getWidth())).setDuration(220L)
                        .withEndAction(new PostedTask(stack, entry, 3)).start();
            } else {
                // Without animation, or before the stack is laid out (width 0), the view is
                // removed at once.
                stack.removeView(container);
            }
            // One event carrying the page's id is dispatched per removed page, on the current
            // thread's looper.
            ProtoBuffer message = new ProtoBuffer();
            message.writeVarint(22L);
            message.writeSignedLong(id);
            EventDispatcher.dispatch(Looper.myLooper(), message.toByteArray());
            position = nextPosition;
        }
        // Called once, after every removal.
        AppState.updateBackCallback();
    }
}
