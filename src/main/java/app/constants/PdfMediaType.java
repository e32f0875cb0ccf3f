/*
 * PDF MIME type kept as a plain string, not a parsed OkHttp MediaType.
 */
package app.constants;

public interface PdfMediaType {
    String PDF = "application/pdf";
}
