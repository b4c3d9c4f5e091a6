package ru.zenlaro.android.restapi.models.response;

import java.util.Calendar;

/**
 * Данный класс содержит данные по бронированию/заказу
 */
public class ReservationInfoResponse {
    /**
     * The order id is a String here, while the movie, cinema and schedule ids below are ints.
     */
    private String id;
    private String reservationStatus;
    private String paymentStatus;
    /**
     * Price and fee are boxed Doubles and can hold null. Unboxing them into double without a check
     * throws NullPointerException.
     */
    private Double price;
    private Double fee;
    private int movieId;
    private String movieTitle;
    private int cinemaId;
    private String cinemaName;
    private String cinemaAddress;
    private LocationInfoResponse cinemaLocation;
    private int scheduleId;
    private ReservedSeatResponse seats[];
    private String phone;
    private String email;
    private String transactionId;
    private String reservationCode;
    /**
     * Stored as a ready Calendar, while ScheduleInfoResponse keeps its start time as text and
     * parses it on every call.
     */
    private Calendar startTime;
    private String poster;
    private String qrcodeURL;
    private String pkpassURL;

    /**
     * Возвращает ID заказа/брони
     * @return id заказа/брони
     */
    public String getId() {
        return this.id;
    }

    /**
     * Возвращает статус брони
     * @return Статус брони
     */
    public String getReservationStatus() {
        return this.reservationStatus;
    }

    /**
     * Возвращает статус оплаты
     * @return Статус оплаты
     */
    public String getPaymentStatus() {
        return this.paymentStatus;
    }

    /**
     * Возвращает цену заказа/брони
     * @return цена заказа/брони
     */
    public Double getPrice() {
        return this.price;
    }

    /**
     * Возвращает комиссию
     * @return комиссия
     */
    public Double getFee() {
        return this.fee;
    }

    /**
     * Возвращает ID фильма. Бронирование/заказ осуществлялся именно на этот фильм.
     * @return ID фильма
     */
    public int getMovieId() {
        return this.movieId;
    }

    /**
     * Возвращает название фильма.
     * @return Название фильма
     */
    public String getMovieTitle() {
        return this.movieTitle;
    }

    /**
     * Возвращает ID кинотеатра.
     * @return ID кинотеатра
     */
    public int getCinemaId() {
        return this.cinemaId;
    }

    /**
     * Возвращает название кинотатера.
     * @return Название кинотеатра
     */
    public String getCinemaName() {
        return this.cinemaName;
    }

    /**
     * Возвращает адрес кинотеатра.
     * @return Адрес кинотеатра
     */
    public String getCinemaAddress() {
        return this.cinemaAddress;
    }

    /**
     * Возвращает местоположение кинотеатра.
     * @return Местоположение кинотеатра
     */
    public LocationInfoResponse getCinemaLocation() {
        return this.cinemaLocation;
    }

    /**
     * Возвращает ID сеанса
     * @return id сеанса
     */
    public int getScheduleId() {
        return this.scheduleId;
    }

    /**
     * Список забронированных мест
     * @return Список забронированных мест
     */
    public ReservedSeatResponse[] getSeats() {
        // Returns the stored array itself, not a copy. Changes made by the caller are visible in
        // this reservation.
        return this.seats;
    }

    /**
     * Возвращает телефон, который был использован при бронировании/заказе
     * @return Телефон, указанный при бронировании/заказе
     */
    public String getPhone() {
        return this.phone;
    }

    /**
     * Возвращает email, который был использован при бронировании/заказе
     * @return Email, указанный при бронировании/заказе
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * Возвращает ID транзакции
     * @return ID транзакции
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * Возвращает код брони
     * @return Код брони
     */
    public String getReservationCode() {
        return this.reservationCode;
    }

    /**
     * Получить время начала сеанса
     * @return Время сеанса
     */
    public Calendar getStartTime() {
        // Returns the stored Calendar itself, so calling set or add on it changes this
        // reservation's start time.
        return startTime;
    }

    /**
     * Возвращает URL постера
     * @return URL постера
     */
    public String getPoster() {
        return poster;
    }

    /**
     * Возвращает URL изображения с QR-кодом
     * @return URL изображения с QR-кодом
     */
    public String getQrcodeURL() {
        return qrcodeURL;
    }

    /**
     * Возвращает URL pkpass-файла
     * @return URL pkpass-файла
     */
    public String getPkpassURL() {
        return pkpassURL;
    }
}
