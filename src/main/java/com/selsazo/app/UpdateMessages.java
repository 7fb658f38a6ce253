/*
 * Turns an update type code into a notification title and body. The two are chosen independently,
 * and each falls back to a generic transfer message for any type it does not match.
 */
package com.selsazo.app;

/** User-facing update text for request reviews and payment events. */
final class UpdateMessages {
    static String title(String type) {
        if (type.equals("request_submitted")) return "Your request is in review";
        if (type.equals("request_approved")) return "Your request is now visible";
        if (type.equals("request_declined")
                || type.equals("request_suspended")) return "Your request has a review update";
        // Prefix matches cover role suffixes such as payment_reported_recipient and
        // payment_reported_donor.
        if (type.startsWith("payment_reported")) return "A transfer is awaiting confirmation";
        if (type.startsWith("recipient_confirmed")
                || type.startsWith("dispute_confirmed")) return "A gift has been confirmed";
        if (type.startsWith("payment_disputed")) return "A transfer needs review";
        return "Your transfer has a review update";
    }

    static String body(String type) {
        // Every request type shares this body whatever its outcome, while payment_disputed gets
        // the final generic text.
        if (type.startsWith("request_")) return "Open Activity to see your request status and any review note.";
        if (type.equals("payment_reported_recipient")) return "Check your GCash history before confirming this incoming transfer.";
        if (type.equals("payment_reported_donor")) return "Your report is saved. Please wait for recipient confirmation; do not send again.";
        if (type.startsWith("recipient_confirmed") || type.startsWith("dispute_confirmed")) {
            return "Receipt was confirmed. Thank you for helping keep the community informed.";
        }
        return "Open Activity for the latest status. Keep the original transaction reference for review.";
    }
}
