/*
 * Splits a curl command string into argument tokens with a small state machine. The constructor
 * does all the work: StringTokenizer yields quote characters and spaces as separate tokens,
 * scanToken dispatches each one by the current state, and find exposes the collected list
 * read-only. Quote characters are dropped while their contents join the token being built, so text
 * like a'b c' becomes one token, "ab c". An unbalanced quote raises IllegalArgumentException once
 * scanning ends.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 将curl命令串拆分为token，例如：curl ${url} -H 'token:aaa' -d '{"aa":"bb"}'
 * 1、单引号或双引号包裹的内容作为一个整体，其中的空格等字符不拆分。
 * 2、\ 会和其后的token一起原样保留。
 */
public class CurlTokenFinder {

    /**
     * Finished tokens in order; current holds the token still being built.
     */
    private List<String> validStrings = new ArrayList<>();
    private StringBuilder current = new StringBuilder();

    private static final int NORMAL = 0;

    private static final int IN_QUOTE = 1;

    private static final int IN_DOUBLE_QUOTE = 2;

    private static final int ESCAPE = 3;

    private int state = NORMAL;

    /**
     * True only right after a closing quote, so that an empty quoted string such as '' still emits
     * an empty token at the next space or at the end.
     */
    private boolean lastTokenHasBeenQuoted = false;

    protected CurlTokenFinder(String curlString) {
        // Backslash is not a delimiter, so it stays attached to neighbouring text unless it stands
        // alone between spaces.
        StringTokenizer tok = new StringTokenizer(curlString, "\"\' ", true);
        while (tok.hasMoreTokens()) {
            scanToken(tok);
        }

        // Flush the last token, since the string need not end with a space.
        if (lastTokenHasBeenQuoted || current.length() > 0) {
            validStrings.add(current.toString());
        }

        // 存在不成对的'或"符号
        if (state == IN_QUOTE || state == IN_DOUBLE_QUOTE) {
            throw new IllegalArgumentException("存在不成对的'或\"符号" + curlString);
        }
    }

    public List<String> find() {
        return Collections.unmodifiableList(validStrings);
    }

    private void scanToken(StringTokenizer tok) {
        String nextTok = tok.nextToken();
        switch (state) {
            case IN_QUOTE:
                handleQuote(nextTok, "\'");
                break;
            case IN_DOUBLE_QUOTE:
                handleQuote(nextTok, "\"");
                break;
            case ESCAPE:
                handleEscape(nextTok);
                break;
            default:
                defaultHandle(nextTok);
        }

    }

    private void handleEscape(String nextTok) {
        // Reached only for a lone "\" token; the next token, even a space, is kept with the
        // backslash, so "\ " survives as part of a token.
        current.append('\\').append(nextTok);
        state = NORMAL;
    }

    private void handleQuote(String nextTok, String s) {
        // Only the matching quote closes; the other quote kind inside is kept literally.
        if (s.equals(nextTok)) {
            lastTokenHasBeenQuoted = true;
            state = NORMAL;
        } else {
            current.append(nextTok);
        }
    }

    private void defaultHandle(String nextTok) {
        if ("\'".equals(nextTok)) {
            state = IN_QUOTE;
        } else if ("\"".equals(nextTok)) {
            state = IN_DOUBLE_QUOTE;
        } else if (" ".equals(nextTok)) {
            if (lastTokenHasBeenQuoted || current.length() > 0) {
                validStrings.add(current.toString());
                current.setLength(0);
            }
        } else if ("\\".equals(nextTok)) {
            state = ESCAPE;
        } else {
            // Strips a leading backslash plus line breaks from a line continuation: the token
            // "\\\r\n-H" becomes "-H".
            current.append(nextTok.replaceAll("^\\\\[\\r\\n]+", ""));
        }
        // Cleared after every normal-state token, including the space that just emitted a token.
        lastTokenHasBeenQuoted = false;
    }
}
