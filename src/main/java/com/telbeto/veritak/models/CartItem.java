package com.telbeto.veritak.models;

/**
 * One item of the shopping bag. price and amount are the same unit amount; productId is the item
 * code and kastId the bag the item belongs to.
 */
public
class CartItem
{
    public long id;
    public long kastId;
    public String itemCode;
    public String productId;
    public String description;
    public String addedDate;
    public int quantity;
    public String amount;
    public String price;
    public int status;
    public String currency;

    public CartItem(long id, long shoppingBagId, String itemCode, String description, String addedDate,
                    int quantity, String amount, int status, String currency)
    {
        this.id = id;
        this.kastId = shoppingBagId;
        this.itemCode = itemCode;
        this.productId = itemCode;
        this.description = description;
        this.addedDate = addedDate;
        this.quantity = quantity;
        this.amount = amount;
        this.price = amount;
        this.status = status;
        this.currency = currency;
    }
}
