package app.view;

import kotlin.collections.EmptyList;

import java.util.List;

public final class ConfigData {
    public long windowId = 0;
    public boolean web = false;

    public long parentId = 0;

    public boolean secure = false;

    public List hosts;
    public List paths;
    public List aliases;
    public String viewType;
    public String viewArgs;
    public boolean secureOnly;
    public boolean cacheEnabled;
    public boolean trusted;

    public boolean offline;
    public long expiresAt;
    public String token;
    public String origin;

    /**
     * Every field gets a default first, with the shared EmptyList for the lists. The decoder then
     * overwrites them in wire order. Two booleans, one after web and one after cacheEnabled, are
     * read and discarded only to keep the stream position aligned. Adding, removing or reordering
     * a read shifts every later field.
     */
    public ConfigData(ProtoBuffer decoder) {
        this.windowId = 0L;
        this.web = false;
        this.parentId = 0L;
        this.secure = false;
        EmptyList emptyList = EmptyList.INSTANCE;
        this.hosts = emptyList;
        this.paths = emptyList;
        this.aliases = emptyList;
        this.viewType = "";
        this.viewArgs = "";
        this.secureOnly = false;
        this.cacheEnabled = false;
        this.trusted = false;
        this.offline = false;
        this.expiresAt = 0L;
        this.token = "";
        this.origin = "";
        this.windowId = decoder.readSignedLong();
        this.web = decoder.readBoolean();
        decoder.readBoolean();
        this.parentId = decoder.readSignedLong();
        this.secure = decoder.readBoolean();
        this.hosts = decoder.readStringList();
        this.paths = decoder.readStringList();
        this.aliases = decoder.readStringList();
        this.viewType = decoder.readString();
        this.viewArgs = decoder.readString();
        this.secureOnly = decoder.readBoolean();
        this.cacheEnabled = decoder.readBoolean();
        decoder.readBoolean();
        this.trusted = decoder.readBoolean();
        this.offline = decoder.readBoolean();
        this.expiresAt = decoder.readSignedLong();
        this.token = decoder.readString();
        this.origin = decoder.readString();
    }
}
