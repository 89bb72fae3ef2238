/*
 * Holds the endpoint input's value and examples, and offers only the first two examples for
 * copying.
 */
package com.calvito.app.login

data class EndpointField(val current: String, val examples: List<String>) {
    fun copyableExamples(): List<String> = examples.take(2)
}
