// Stand-in for ML Kit's recognized Text: the whole text and one block per paragraph.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public class Text {

    private final String text;
    private final List<TextBlock> blocks = new ArrayList<>();

    Text(String text) {
        this.text = text;
        // Blocks here are blank-line-separated paragraphs, not ML Kit's layout-based blocks.
        for (String paragraph : text.split("\\n\\s*\\n")) {
            if (!paragraph.trim().isEmpty()) {
                blocks.add(new TextBlock(paragraph.trim()));
            }
        }
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final String text;

        TextBlock(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
