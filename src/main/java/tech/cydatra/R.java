package tech.cydatra;

public final class R {
    private R() {}
}
