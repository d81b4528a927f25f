/*
 * Gives player-list parsers an empty tag-map hook and a helper that turns a key into an id through
 * BaseParser.parseNumber.
 */
package app.parse;

/**
 * Base of the parsers that read player lists keyed by match id; they use no tag map of their own.
 */
public abstract class PlayerParserBase extends BaseParser {

    @Override
    public void initializeTagMap() {
    }

    /**
     * The id in a key; a key that is no number gives 0.
     */
    protected int parseId(String key) {
        return parseNumber(key);
    }
}
