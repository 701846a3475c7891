package com.dratavel.bobill.ucaser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole text and wraps it into lines of at most wordsPerLine characters. Each source line
 * is wrapped on its own, so a newline in the text always starts a new line and an empty source
 * line stays as one empty line.
 */
public class TextProperty {
    private final String[] content;

    public TextProperty(int wordsPerLine, InputStreamReader in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                lines.add(line);
            }
            // wordsPerLine must be at least 1 for start to advance. With 4, "abcdefghij" becomes
            // "abcd", "efgh", "ij".
            for (int start = 0; start < line.length(); start += wordsPerLine) {
                lines.add(line.substring(start, Math.min(start + wordsPerLine, line.length())));
            }
        }
        // Closing the BufferedReader also closes the reader passed in.
        reader.close();
        content = lines.toArray(new String[lines.size()]);
    }

    /**
     * Number of wrapped lines, empty ones included.
     */
    public int getHeight() {
        return content.length;
    }

    public String[] getContent() {
        return content;
    }
}
