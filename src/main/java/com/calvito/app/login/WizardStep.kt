package com.calvito.app.login

/**
 * next() and back() map each step explicitly rather than following declaration order.
 */
enum class WizardStep { SERVER, LLM, PREFERENCES, BIND_GUIDE, DONE }
