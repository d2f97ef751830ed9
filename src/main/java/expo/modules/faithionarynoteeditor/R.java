package expo.modules.faithionarynoteeditor;

public final class R {
    private R() {
    }
}
