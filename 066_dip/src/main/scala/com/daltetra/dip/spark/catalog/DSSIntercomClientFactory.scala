/*
 * Serializable connection settings that build an API client on demand.
 */
package com.daltetra.dip.spark.catalog

import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient

case class DSSIntercomClientFactory(val apiUrl: String, val apiServerCert: String, val apiTicket: String, 
        val contextProjectKey: String, val apiPath: String) extends Serializable {

    /**
     * Every call builds a new client from three of the fields.
     */
    def build() = {
        new TicketBasedIntercomAPIClient(apiUrl, apiServerCert, apiTicket)
    }
}
