package go.drarolor.gojni;

public final class R {
    private R() {}
}
