/*
 * Stand-in for the EPS host framework's OPI message type (valrorel.eft.opi.FormattedXML):
 * only named as a parameter type by the core; nothing more is asked of it.
 */
package valrorel.eft.opi;

public class FormattedXML {
}
