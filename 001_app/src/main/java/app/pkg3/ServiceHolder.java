package app.pkg3;

public final class ServiceHolder {
    /**
     * Back-reference to the DeviceService that constructs this holder.
     */
    public final DeviceService service;

    public ServiceHolder(DeviceService deviceService) {
        this.service = deviceService;
    }
}
