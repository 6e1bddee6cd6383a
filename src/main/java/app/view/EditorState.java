package app.view;

/**
 * The Go side's text field being edited in a window: the text window around the selection, the
 * selection and composition (-1 when none), the field's rectangle in dp and its keyboard options.
 * The plain constructor is the state before any field is edited; op 73 decodes a new one.
 */
public final class EditorState {
    public long id;
    /** Editing is active, so the window takes key text and an input connection. */
    public boolean active;
    public String text = "";
    public long baseOffset;
    public long baseLength;
    public long selectionStart;
    public long selectionEnd;
    public long compStart = -1;
    public long compEnd = -1;
    /** The field's left, top, width and height in dp. */
    public double left;
    public double top;
    public double width;
    public double height;
    public String inputType = "";
    /** The IME action: search, send, next, done or go. */
    public String imeAction = "";
    public boolean secure;
    public boolean multiline;
    public String capitalization = "";
    public String autocorrect = "";
    public String autofillType = "";

    public EditorState() {
    }

    /** Op 73: the window id, the active flag, the state as in edit replies, then the options. */
    public EditorState(ProtoBuffer input) {
        this.id = input.readSignedLong();
        this.active = input.readBoolean();
        this.text = input.readString();
        this.baseOffset = input.readSignedLong();
        this.baseLength = input.readSignedLong();
        this.selectionStart = input.readSignedLong();
        this.selectionEnd = input.readSignedLong();
        this.compStart = input.readSignedLong();
        this.compEnd = input.readSignedLong();
        this.left = input.readDouble();
        this.top = input.readDouble();
        this.width = input.readDouble();
        this.height = input.readDouble();
        this.inputType = input.readString();
        this.imeAction = input.readString();
        this.secure = input.readBoolean();
        this.multiline = input.readBoolean();
        this.capitalization = input.readString();
        this.autocorrect = input.readString();
        this.autofillType = input.readString();
    }
}
