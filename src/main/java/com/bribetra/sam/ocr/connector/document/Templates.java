/*
 * Pairs a non-empty list of matching templates with a single alignment template, validated once at
 * construction through of(). Equality and hashing go by value: two instances are equal when their
 * lists are equal (same order, element-wise equals) and their alignment templates are equal.
 */
package com.bribetra.sam.ocr.connector.document;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public final class Templates {
    /**
     * Stored as the caller's list, neither copied nor wrapped, so later changes to that list alter
     * this object and its hashCode.
     */
    private final List<Template> matchingTemplates;
    private final Template alignmentTemplate;

    private Templates(@NotNull List<Template> matchingTemplates, @NotNull Template alignmentTemplate) {
        if (matchingTemplates == null) {
            throw new IllegalArgumentException("'matchingTemplates' must not be null");
        }

        // Runs after the null test, so an empty list is refused as well as a null one; at least
        // one matching template is always present.
        if (matchingTemplates.isEmpty()) {
            throw new IllegalArgumentException("'matchingTemplates' must not be empty");
        }

        if (alignmentTemplate == null) {
            throw new IllegalArgumentException("'alignmentTemplate' must not be null");
        }

        this.matchingTemplates = matchingTemplates;
        this.alignmentTemplate = alignmentTemplate;
    }

    public static Templates of(@NotNull List<Template> matchingTemplates, @NotNull Template alignmentTemplate) {
        return new Templates(matchingTemplates, alignmentTemplate);
    }

    public List<Template> getMatchingTemplates() {
        return matchingTemplates;
    }

    public Template getAlignmentTemplate() {
        return alignmentTemplate;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Templates templates = (Templates) o;
        // Neither field can be null after construction, so calling equals on them directly cannot
        // throw NullPointerException.
        return matchingTemplates.equals(templates.matchingTemplates) && alignmentTemplate.equals(templates.alignmentTemplate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchingTemplates, alignmentTemplate);
    }
}
