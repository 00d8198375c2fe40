package io.zerocopy.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.validator.SchemaViolation;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds violation messages from the ValidationMessages bundle, whose keys are listed in R.string.
 */
public final class MessageFactory {

    private static final String BUNDLE = "io.zerocopy.json.validator.messages.ValidationMessages";

    private static final Pattern ARGUMENT = Pattern.compile("\\{([^{}]+)}");

    private MessageFactory() {
    }

    /**
     * The bundle's text for the violation's messageKey, with each {name} replaced by that message
     * argument. Without a key in the bundle, the violation's nonLocalizedMessage.
     */
    public static String createMessage(Locale locale, SchemaViolation violation) {
        String key = violation.getMessageKey();
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
        if (key == null || !bundle.containsKey(key))
            return violation.getNonLocalizedMessage();

        StringBuffer message = new StringBuffer();
        Matcher matcher = ARGUMENT.matcher(bundle.getString(key));
        while (matcher.find()) {
            JsonNode arg = violation.getMessageArgs() == null ? null : violation.getMessageArgs().get(matcher.group(1));
            String replacement = arg == null ? matcher.group() : arg.isTextual() ? arg.asText()
                    : arg.isNumber() ? arg.decimalValue().toPlainString() : arg.toString();
            matcher.appendReplacement(message, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(message);
        return message.toString();
    }
}
