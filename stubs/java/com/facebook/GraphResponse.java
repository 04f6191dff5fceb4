// Stand-in for Facebook's SDK (a sign-in service, not rebuilt here): a Graph answer, whose
// content the callbacks receive directly.
package com.facebook;

public class GraphResponse {
}
