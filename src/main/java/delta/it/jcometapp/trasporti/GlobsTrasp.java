/*
 * Holds the separator joining trip-data fields into one stored description string.
 */
package delta.it.jcometapp.trasporti;

public class GlobsTrasp {

    //  Constant

    public static String TRASPCAMPI_SEP = "##TSEP##";

}
