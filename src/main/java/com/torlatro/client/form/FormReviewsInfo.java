/*
 * Mutable pair of a form instance ID and its review date as a nullable Long. Both values can be
 * replaced through setters, and toString prints both for logging or debugging.
 */
package com.torlatro.client.form;

public class FormReviewsInfo {

    private String instanceID;
    private Long reviewDate;

    public FormReviewsInfo(String instanceID, Long reviewDate) {
        this.instanceID = instanceID;
        this.reviewDate = reviewDate;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public Long getReviewDate() {
        return reviewDate;
    }

    public void setReviewDate(Long reviewDate) {
        this.reviewDate = reviewDate;
    }

    @Override
    public String toString() {
        return "FormReviewsInfo [instanceID=" + instanceID + ", reviewDate="
                + reviewDate + "]";
    }

}
