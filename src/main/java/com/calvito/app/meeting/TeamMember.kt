/*
 * A team member, identified by userId and shown by name and phone tail.
 */
package com.calvito.app.meeting

data class TeamMember(val userId: String, val displayName: String, val phoneTail4: String)
