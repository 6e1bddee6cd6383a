package app.view;

import androidx.activity.OnBackPressedCallback;

/**
 * The system back callback (kind 1, for the activity): back for the top page, as its toolbar arrow
 * does. AppState.updateBackCallback enables it only when the top page can go back.
 */
public final class BackCallback extends OnBackPressedCallback {
    public final int kind;
    public final Object owner;

    public BackCallback(int kind, Object owner) {
        super(false);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        PageEntry top = AppState.topPage();
        if (top == null) {
            return;
        }
        TabRecord record = PageRouter.pageCounts.get(top.page.nativeId);
        // In-page history goes back first (event 21); otherwise the page is popped.
        new ToolbarAction(record != null && record.count > 1 ? 1 : 2, top.page).invoke();
    }
}
