package eb.tresos.svclib.internal.generated.operationstatus;

import dreisoft.tresos.lib2.api.log.APIOperationStatus;

/**
 * Operation statuses of the service library.
 */
public final class SvcLibOperationStatus {
	private SvcLibOperationStatus() {
	}

	/** @return the error status added when the calculation of service requests failed */
	public static APIOperationStatus CALCULATION_FAILED() {
		return new APIOperationStatus(false,
				"Calculation of service requests failed; changes were rolled back");
	}
}
