package eb.tresos.svclib.api.pushservice;

/**
 * The entries managed by the push service. The event only holds them for the service handlers and
 * hands them back.
 */
public class ManagedEntries {
}
