package unnamed;

/** Number of times the ad with a click id has been shown. */
public final class Impression {
    public int clickId;
    public int count;

    public Impression(int clickId, int count) {
        this.clickId = clickId;
        this.count = count;
    }
}
