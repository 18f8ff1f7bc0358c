/*
 * One question with its answer, as shown in a FAQ row.
 */
package faqlist

data class FaqItem(val question: String, val answer: String)
