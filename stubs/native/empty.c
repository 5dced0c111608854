/* Stand-in for sherpa-onnx's C and C++ API libraries and tokenizers-cpp, which SherpaKwsJNI and
 * ASRRecognizer load before their own natives: the work is done by libkws and libasrintention
 * (stubs/native/kws.c, asrintention.c), so these are empty. */
