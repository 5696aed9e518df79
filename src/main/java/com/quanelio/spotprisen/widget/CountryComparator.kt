/*
 * Orders Country objects by their country value using compareValues, which places nulls first.
 */
package com.quanelio.spotprisen.widget

import com.quanelio.spotprisen.widget.apihandler.models.Country

internal class CountryComparator : Comparator<Country> {
    override fun compare(item1: Country, item2: Country): Int {
        return compareValues(item1.country, item2.country)
    }
}
