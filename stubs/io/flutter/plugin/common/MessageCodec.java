// Stand-in for the Flutter embedding's MessageCodec: the stand-in messenger carries values, so a codec only names the kind.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
