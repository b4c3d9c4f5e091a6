package ru.zenlaro.android.restapi.models.response;

/**
 * Параметры данного класса содержат информацию о зарезервированном месте
 */
public class ReservedSeatResponse {
    private String seatCaption;
    /**
     * Boxed Double, so it can be null. Unboxing it without a check throws NullPointerException.
     */
    private Double seatPrice;
    private int hallId;
    private String hallName;
    private int sectionId;
    private String sectionName;
    /**
     * The seat id is a String while the hall and section ids are ints. Compare it with equals, not
     * ==.
     */
    private String seatId;
    /**
     * Row and number are text, so non-numeric labels fit. When sorted as strings, "10" comes
     * before "9".
     */
    private String row;
    private String number;

    /**
     * Возвращает подпись места, которая будет указанью при выводе места
     * @return Подпись места
     */
    public String getSeatCaption() {
        return this.seatCaption;
    }

    /**
     * Возвращает цену на место
     * @return Цена на место
     */
    public Double getSeatPrice() {
        return this.seatPrice;
    }

    /**
     * Возвращает ID зала кинотеатра, в котором это место забронировано
     * @return ID зала кинотеатра
     */
    public int getHallId() {
        return this.hallId;
    }

    /**
     * Возвращает имя зала кинотеатра, в котором это место забронировано
     * @return Имя зала кинотеатра
     */
    public String getHallName() {
        return this.hallName;
    }

    /**
     * Возвращает ID сектора зала кинотеатра, в котором это место забронировано
     * @return ID сектора зала кинотеатра
     */
    public int getSectionId() {
        return this.sectionId;
    }

    /**
     * Возвращает имя сектора зала кинотеатра, в котором это место забронировано
     * @return Имя сектора зала кинотеатра
     */
    public String getSectionName() {
        return this.sectionName;
    }

    /**
     * Возвращает ID места в секторе зала кинотеатра, в котором это место забронировано
     * @return ID места в секторе
     */
    public String getSeatId() {
        return this.seatId;
    }

    /**
     * Возвращает номер ряда, в котором находится это место
     * @return Номер ряда
     */
    public String getRow() {
        return this.row;
    }

    /**
     * Возвращает номер данного места
     * @return Номер места
     */
    public String getNumber() {
        return this.number;
    }
}
