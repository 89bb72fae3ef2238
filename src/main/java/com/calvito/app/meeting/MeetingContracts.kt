package com.calvito.app.meeting

// Merges candidates sharing a userId into one, keeping the first entry and joining their distinct team names.
fun dedupeCandidates(candidates: List<ShareCandidate>): List<ShareCandidate> {
    // groupBy keeps first-seen key order, so output follows each userId's first appearance.
    return candidates.groupBy { it.userId }
        .values
        .map { grouped -> grouped.reduce { acc, next -> acc.copy(teamNames = (acc.teamNames + next.teamNames).distinct()) } }
}
