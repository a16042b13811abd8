/*
 * Declares one method, showErrors, that a question page implements to show its errors.
 */
package com.pellelia.cfs.fragments;

public interface QuestionPageInterface {
    void showErrors();
}
