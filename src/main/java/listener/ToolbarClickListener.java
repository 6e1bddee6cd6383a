package listener;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** A toolbar click that runs its callback (kind 3: the navigation arrow). */
public final class ToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 callback;

    public ToolbarClickListener(int kind, Function0 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        this.callback.invoke();
    }
}
