package com.zf.font;

/**
 * Module from which native code makes its font generators.
 */
public class ZFontGeneratorFactory {
}
