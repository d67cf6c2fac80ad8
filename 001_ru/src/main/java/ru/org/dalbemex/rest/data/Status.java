/*
 * Carries session timing figures for XML output. Every field defaults to -1 until it is assigned,
 * and toString prints all five on one line.
 */
package ru.org.dalbemex.rest.data;

import java.text.MessageFormat;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Status {
	public Long maxIdleTimeout = -1l;
	public Long idleTimeLeft = -1l;
	public Long maxSessionTime = -1l;
	public Long sessionTimeLeft = -1l;
	public Long TimeLeft = -1l;

	@Override
	public String toString() {
		return MessageFormat.format(
				"maxIdleTimeout=({0}) idleTimeLeft=({1}) maxSessionTime=({2}) sessionTimeLeft=({3}) TimeLeft=({4})",
				maxIdleTimeout, idleTimeLeft, maxSessionTime, sessionTimeLeft, TimeLeft);
	}

}
