package com.pelmetia.mobile.template;

import com.samskivert.mustache.MustacheException;

/**
 * Checks if a template can be correctly rendered.
 */
public class TemplateValidator {

    /**
     * Creates a template validator.
     */
    public static TemplateValidator create() {
        return new TemplateValidator();
    }

    TemplateValidator() {}

    /**
     * Checks if given source text can be correctly rendered as an invitation template.
     * The rendered text must contain the substituted values and have the html structure
     * that holds the campaign data.
     * @param invitationMessageTemplate contents of the invitation message template
     * @throws TemplateValidatorException if any of the checks has failed
     */
    public void validate(String invitationMessageTemplate) throws TemplateValidatorException {
        // Renders with unique placeholder values, then requires that the rcaLink value appears and
        // that the campaign ids can be extracted.
        com.samskivert.mustache.Template compiledTemplate;
        try {
            compiledTemplate = compile(invitationMessageTemplate);
        } catch (MustacheException e) {
            throw new TemplateValidatorException(e);
        }
        PlaceholderValues values = newPlaceholders();
        String renderedTemplate = render(compiledTemplate, values);
        if (!values.isSubstitutedIn(renderedTemplate)) {
            throw new TemplateValidatorException("Couldn't find variable substitutions");
        }
        checkCampaignData(renderedTemplate);
    }

    /**
     * Wraps Mustache failures so that a malformed template is reported as
     * TemplateValidatorException.
     */
    private String render(com.samskivert.mustache.Template compiledTemplate, PlaceholderValues values) throws TemplateValidatorException {
        try {
            return compiledTemplate.execute(values.toMap());
        } catch (MustacheException e) {
            throw new TemplateValidatorException(e);
        }
    }

    /**
     * Turns the unchecked extractor failure into the checked validator exception.
     */
    private void checkCampaignData(String template) throws TemplateValidatorException {
        try {
            newExtractor().extract(template);
        } catch (CampaignDataExtractor.CampaignDataException e) {
            throw new TemplateValidatorException(e);
        }
    }

    /**
     * These protected factory methods let subclasses replace compilation, placeholder values and
     * extraction.
     */
    protected com.samskivert.mustache.Template compile(String invitationMessageTemplate) {
        return com.samskivert.mustache.Mustache.compiler().compile(invitationMessageTemplate);
    }

    protected PlaceholderValues newPlaceholders() {
        return new PlaceholderValues();
    }

    protected CampaignDataExtractor newExtractor() {
        return new CampaignDataExtractor();
    }

    public static class TemplateValidatorException extends Exception {
        public TemplateValidatorException(String msg) {
            super(msg);
        }

        public TemplateValidatorException(Throwable cause) {
            super(cause);
        }
    }
}
