// Stand-in for androidx.ads.identifier's AdvertisingIdInfo: the id a provider gives.
package androidx.ads.identifier;

public final class AdvertisingIdInfo {
    private final String id;

    public AdvertisingIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
