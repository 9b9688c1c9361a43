/*
 * Loads a whole file into memory in one call; read errors reach the caller as IOException.
 */
package com.lanvolia.heart.util.i6update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a firmware image file.
 */
public class FirmwareReader {

    public static byte[] readBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
